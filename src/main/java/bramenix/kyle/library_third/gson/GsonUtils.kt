package bramenix.kyle.library_third.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Modifier

/**
 * Transient and static fields are excluded.
 */
object GsonUtils {

	/**
	 * 忽略 transient 字段，日期按 yyyy-MM-dd HH:mm:ss 格式处理
	 */
	val gsonInstance: Gson = GsonBuilder()
		.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC)
		.setDateFormat("yyyy-MM-dd HH:mm:ss")
		.create()

	@JvmName("gsonInstance")
	fun getGsonInstance(): Gson = gsonInstance

}
