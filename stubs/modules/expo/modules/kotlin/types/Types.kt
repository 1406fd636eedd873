// Stand-in for the module library's type plumbing: a script number arrives as a Double, a string
// as a String and an object as a Map; results go back the other way.
package expo.modules.kotlin.types

import expo.modules.kotlin.exception.CodedException
import kotlin.reflect.KClass
import kotlin.reflect.KType

enum class CppType { DOUBLE, STRING, MAP, ANY }

class LazyKType(val kind: CppType, val provider: () -> KType) {
  constructor(kind: CppType, type: KType) : this(kind, { type })
}

class TypeConverterProvider {
  fun convert(value: Any?, type: LazyKType): Any? {
    val converted = when (type.kind) {
      CppType.DOUBLE -> (value as? Number)?.toDouble()
      CppType.STRING -> value as? String
      CppType.MAP -> (value as? Map<*, *>)?.takeIf { map -> map.keys.all { it is String } }
      CppType.ANY -> return value
    }
    return converted ?: if (value == null && type.provider().isMarkedNullable) null
    else throw CodedException("ERR_ARGUMENT_CAST", "Cannot turn $value into ${type.provider()}")
  }
}

class AnyType(val type: LazyKType, private val converters: TypeConverterProvider) {
  fun convert(value: Any?): Any? = converters.convert(value, type)
}

class ReturnType(val type: Class<*>) {
  fun convert(value: Any?): Any? = when (value) {
    is Unit -> null
    is Number -> value.toDouble()
    else -> value
  }
}

object AnyTypeProvider {
  val typesMap = HashMap<Pair<KClass<*>, Boolean>, AnyType>()
}

object ReturnTypeProvider {
  val types = HashMap<Class<*>, ReturnType>()
}

fun cppTypeOf(kClass: KClass<*>): CppType = when (kClass) {
  Double::class -> CppType.DOUBLE
  String::class -> CppType.STRING
  Map::class -> CppType.MAP
  else -> CppType.ANY
}
