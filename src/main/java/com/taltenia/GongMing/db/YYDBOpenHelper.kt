/*
 * Opens the named greenDAO database through DaoMaster. onUpgrade drops every table (ifExists true)
 * and rebuilds the schema through onCreate, so each upgrade loses all stored rows.
 */
package com.taltenia.GongMing.db

import android.content.Context
import org.greenrobot.greendao.database.Database

/**
 * Both tables only cache what the server sends, so a schema upgrade drops and recreates them.
 */
class YYDBOpenHelper(context: Context, name: String) : DaoMaster.OpenHelper(context, name) {

    override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
        DaoMaster.dropAllTables(db, true)
        onCreate(db)
    }
}
