// Stand-in for the obfuscated image loader's abstract load target.
package j7;

import android.graphics.drawable.Drawable;

import k7.f_2;

public abstract class e<T> {

    /** Called on the main thread when the resource is ready. */
    public abstract void b(T resource, f_2<? super T> transition);

    /** Called when the load is cleared. */
    public abstract void o(Drawable placeholder);
}
