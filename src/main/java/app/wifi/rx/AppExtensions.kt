/*
 * Logs the toString() of any value through AppLog and moves Rx work to the io scheduler, with
 * results delivered on the Android main thread.
 */
@file:JvmName("WifiLog")

package app.wifi.rx

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import logging.AppLog

/**
 * From Java, this is WifiLog.debug(value, tag), and the tag must be passed because default
 * arguments are not generated for Java.
 */
@JvmName("debug")
fun Any.logDebug(tag:String = "exampleAndroid") {
    AppLog.debug(tag,toString())
}

@JvmName("error")
fun Any.logError(tag:String = "exampleAndroid") {
    AppLog.error(tag,toString())
}

/**
 * Upstream work runs on the io pool. Completion and errors arrive on the main thread.
 */
fun Completable.ioToMainCompletable(): Completable {
    return this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Same threading as ioToMainCompletable, for Single.
 */
fun <T : Any> Single<T>.ioToMainSingle(): Single<T> {
    return this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}
