package binding

abstract class AdapterField {
    abstract val adapter: Any?
}
