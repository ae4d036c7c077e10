package app.wifi.rx

import bf.Completable
import bf.t_2
import df.AndroidSchedulers
import logging.AppLog
import zf.Schedulers

fun Any.logDebug(tag:String = "exampleAndroid") {
    AppLog.debug(tag,toString())
}

fun Any.logError(tag:String = "exampleAndroid") {
    AppLog.error(tag,toString())
}

/**
 * Subscribes on the IO scheduler and delivers results on the Android main thread.
 */
fun Completable.ioToMainCompletable(): Completable {
    return this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Same threading as ioToMainCompletable, for t_2.
 */
fun <T> t_2<T>.ioToMainSingle(): t_2<T> {
    return this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}
