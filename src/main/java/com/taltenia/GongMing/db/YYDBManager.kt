/*
 * Opens the app's greenDAO database once and exposes its DaoSession for queries and writes. The
 * constructor builds the open helper, takes the writable database and creates a session from a
 * DaoMaster. The companion keeps one shared instance behind double-checked locking.
 */
package com.taltenia.GongMing.db

import android.content.Context
import bramenix.kyle.library_third.context.ContextUtils
import org.greenrobot.greendao.database.Database

/**
 * 数据库管理器
 */
class YYDBManager private constructor(mContext: Context) {
    // 提供对数据库的增，删，改，查操作
    var mDaoSession: DaoSession? = null

    // 数据库名字
    private val DB_NAME = "bramenix.db"
    // 数据库Open辅助类
    private val mDevOpenHelper: YYDBOpenHelper

    init {
        // 初始化Open辅助类对象
        mDevOpenHelper = YYDBOpenHelper(mContext, DB_NAME)
        // 得到可写数据库

        val db: Database? = mDevOpenHelper.writableDb

        // 返回数据库管理者Dao
        val mDaoMaster = DaoMaster(db)
        // 返回Dao的Session
        mDaoSession = mDaoMaster.newSession()
    }

    companion object {
        // 单例构造
        @Volatile var instance: YYDBManager? = null

        fun getInstance(mContext: Context): YYDBManager? {
            // Once an instance exists, later calls return it and ignore the context passed in.
            if (instance == null) {
                // The second null check inside the lock stops two threads that both saw null from
                // opening the database twice.
                synchronized(YYDBManager::class) {
                    if (instance == null) {
                        instance = YYDBManager(mContext)
                    }
                }
            }
            return instance
        }

        // Opens the database with the app context when nothing opened it before.
        @JvmName("getInstanceWithAppContext")
        fun getInstance(): YYDBManager? = instance ?: getInstance(ContextUtils.getAppContext())
    }

}
