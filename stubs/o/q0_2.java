// Stand-in for the obfuscated library's nullable annotation.
package o;

public @interface q0_2 {
}
