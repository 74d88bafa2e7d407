// Stand-in for the Core's Vystorm.vystorm_core.panel.Result: what a panel handler answers (shown to the player).
package Vystorm.vystorm_core.panel;

public final class Result {
    private final boolean ok;
    private final String message;

    private Result(boolean ok, String message) {
        this.ok = ok;
        this.message = message;
    }

    public static Result ok() { return new Result(true, null); }

    public static Result ok(String message) { return new Result(true, message); }

    public static Result error(String message) { return new Result(false, message); }

    public boolean isOk() { return ok; }

    /** The message (may be a ref token), or null. */
    public String message() { return message; }
}
