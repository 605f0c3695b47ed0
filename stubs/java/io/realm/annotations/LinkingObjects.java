// Stand-in for Realm (io.realm), which can't run here (native code and a byte-code transformer).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A RealmResults field filled in when the object is stored: the live objects of the field's type
 * whose link field named here points at this object. Detached copies have it null.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    String value();
}
