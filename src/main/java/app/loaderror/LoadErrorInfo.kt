package app.loaderror

import java.io.IOException

/** The error of a failed load and how many errors the load has had in a row. */
class LoadErrorInfo(val exception: IOException?, val errorCount: Int)
