package observer

/** Receives a repository's result on the main thread: onNext then onComplete, or onError. */
abstract class DefaultObserver<T> {
    open fun onNext(response: T) {}

    open fun onComplete() {}

    open fun onError(t: Throwable) {}
}
