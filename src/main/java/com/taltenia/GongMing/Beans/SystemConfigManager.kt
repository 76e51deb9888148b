/*
 * Keeps app settings in two maps saved as JSON strings under "config" and "ucconfig" in the
 * private SharedPreferences file "conf". Both maps are read once when the object is first used;
 * then three default keys are filled in and everything is written back. The setters change memory
 * and write only when saveNow is true, and getConf looks in the clearable map first. clearData
 * empties just the clearable map and its stored key.
 */
package com.taltenia.GongMing.Beans

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.reflect.TypeToken
import com.taltenia.GongMing.Utils.DateTimeUtils

import bramenix.kyle.library_third.context.ContextUtils
import bramenix.kyle.library_third.gson.GsonUtils

object SystemConfigManager {

    private val SP_NAME = "conf"
    /**
     * One editor is reused by save and clearData; commit writes synchronously.
     */
    private val spEditor: SharedPreferences.Editor
    private val sp:SharedPreferences


    //用户可以清空的配置
    private var config = HashMap<String,Any>()
    //不可以清空的配置
    private var unClearableConfig = HashMap<String,Any>()

    init {
        sp = ContextUtils.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        spEditor = sp.edit()
        var json  = sp.getString("config",null)
        if(json != null){
            val type = object : TypeToken<HashMap<String,Any>>() {}.type
            config = GsonUtils.gsonInstance.fromJson<Any>(json, type) as HashMap<String, Any>
        }
        json = sp.getString("ucconfig",null)
        if(json != null) {
            val type = object : TypeToken<HashMap<String, Any>>() {}.type
            unClearableConfig = GsonUtils.gsonInstance.fromJson<Any>(json, type) as HashMap<String, Any>
        }
        // Runs after loading, so defaults fill only keys missing from stored data.
        initDefaultConfigs()
    }

    private fun initDefaultConfigs(){
        // Defaults pass saveNow false so that the single save below writes them together.
        if(config[sysConf_LastCheckNoticeTime] == null)
            this.setConfig( sysConf_LastCheckNoticeTime, DateTimeUtils.getCurrentTime(),false)
        if(config[sysConf_HasShowHint_DetailPage] == null)
            this.setConfig(sysConf_HasShowHint_DetailPage,false,false)
        if(config[sysConf_HasShowHint_EditBook] == null)
            this.setConfig(sysConf_HasShowHint_EditBook,false,false)
        save()
    }

    public fun setConfig(confName:String, value: Any, saveNow: Boolean){
        config[confName] = value
        if(saveNow)this.save()
    }

    public fun setUnClearableConfig(confName:String, value: Any, saveNow: Boolean){
        unClearableConfig[confName] = value
        if(saveNow)this.save()
    }

    public fun getConf(confName: String):Any?{
        var configValue = config[confName]
        var unClearableValue = unClearableConfig[confName]
        // A key set in both maps returns the clearable value.
        if(configValue != null)return configValue
        if(unClearableValue != null)return unClearableValue
        return null
    }


    private fun save(){
       var json =  GsonUtils.gsonInstance.toJson(config)
        spEditor.putString("config",json)
        json =GsonUtils.gsonInstance.toJson(unClearableConfig)
        spEditor.putString("ucconfig",json)
        spEditor.commit()
    }

    public fun clearData(){
        // Defaults are not restored here, because initDefaultConfigs runs only from init.
        this.config.clear()
        spEditor.remove("config")
        spEditor.commit()
    }
}
