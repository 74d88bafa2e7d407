// Stand-in for the Core's Point3: one point in the world for visuals.
package Vystorm.vystorm_core.visual;

public record Point3(double x, double y, double z) { }
