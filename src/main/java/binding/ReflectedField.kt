/*
 * Reads a field's WireField annotation to get its label and adapter names. The adapter is resolved
 * lazily, and the declaring class's loader is kept available for that. The test expects a map
 * adapter for a map field and the repeated string adapter for a repeated field.
 */
package binding

import app.vpn.tasks.ServiceFactory
import com.squareup.wire.WireField
import java.lang.reflect.Field

class ReflectedField(field: Field) {
    /**
     * Requires the annotation; a field without it throws a NullPointerException here.
     */
    private val wireField = field.getAnnotation(WireField::class.java)!!
    val label = wireField.label
    val adapterString = wireField.adapter
    val keyAdapterString = wireField.keyAdapter
    val classLoader = field.declaringClass.classLoader
    val adapter by lazy(ServiceFactory(3, this))
}
