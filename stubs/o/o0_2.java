// Stand-in for the obfuscated library's non-null annotation.
package o;

public @interface o0_2 {
}
