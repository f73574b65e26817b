/*
 * Models a loaded resource as one of three states: still loading, failed with an ErrorBundle, or
 * succeeded carrying its data.
 */
package es.meldaren.mobile.android.meldaren.common.model

import es.meldaren.mobile.android.meldaren.common.errorhandling.ErrorBundle

sealed class ResourceState<out T> {
    class Loading<T> : ResourceState<T>()
    data class Error<out T>(val errorBundle: ErrorBundle) : ResourceState<T>()
    data class Success<out T>(val data: T) : ResourceState<T>()
}
