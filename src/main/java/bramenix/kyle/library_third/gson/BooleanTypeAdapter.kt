package bramenix.kyle.library_third.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class BooleanTypeAdapter:TypeAdapter<Boolean>() {
    override fun write(out: JsonWriter?, value: Boolean?) {
        if (value == null){
            out?.nullValue()
            return
        }
        out?.value(value)
    }

    /**
     * Numbers and numeric strings are true only above zero, so 0 and -1 read false; other strings
     * are true only as "true"; null and other tokens are passed over and give false.
     */
    override fun read(reader: JsonReader?): Boolean {

        when(reader?.peek()){
            JsonToken.BOOLEAN->{
                return reader!!.nextBoolean()
            }
            JsonToken.NUMBER->{
                return reader!!.nextInt() > 0
            }
            JsonToken.STRING->{
                val stringValue = reader?.nextString()
                val intValue = stringValue?.toIntOrNull() ?: return stringValue.toBoolean()
                return intValue > 0
            }
            else -> reader?.skipValue()
        }

        return false
    }
}
