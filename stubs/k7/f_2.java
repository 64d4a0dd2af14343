// Stand-in for the obfuscated image loader's transition, handed over with a loaded resource.
package k7;

public interface f_2<R> {
}
