// Stand-in for io.realm.annotations.Ignore (Realm Java 0.8x): marks a model field that is not
// stored. The in-memory Realm stand-in refuses queries on such fields, as Realm does.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
