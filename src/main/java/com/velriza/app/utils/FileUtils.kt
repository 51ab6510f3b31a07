package com.velriza.app.utils

import android.os.Environment
import java.io.File

object FileUtils {
    /**
     * Folder name under external storage; ContentViewActivity reads downloads back from this path.
     */
    private const val DATA_DIR_NAME = "EducationApp"

    /**
     * The app data directory, <external storage>/EducationApp, created if missing.
     */
    fun getDataDir(): File {
        val dir = File(Environment.getExternalStorageDirectory(), DATA_DIR_NAME)
        dir.mkdirs()
        return dir
    }

    /**
     * A sub-directory of the app data directory, created if missing.
     */
    fun getDataDir(subDirName: String): File {
        val dir = File(getDataDir(), subDirName)
        dir.mkdirs()
        return dir
    }
}
