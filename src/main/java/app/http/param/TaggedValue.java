/*
 * Holds a single public value of type T, set by the constructor.
 */
package app.http.param;

public class TaggedValue<T> {

    public T value;

    public TaggedValue(String tag, T value) {

        this.value = value;

    }

}
