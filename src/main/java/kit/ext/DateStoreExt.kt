/*
 * Sets up proto DataStores on a Context, one file per message type, plus a shared string map
 * store. Suspend helpers read the current value and rewrite it through the message builder. Writes
 * go through updateData, so each transform runs on the latest stored value.
 */
package kit.ext

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import com.google.protobuf.GeneratedMessageLite
import kit.datastore.DataStoreMap
import kotlinx.coroutines.flow.first
import kotlin.properties.ReadOnlyProperty

private val Context.dataStoreMap: DataStore<DataStoreMap> by compatDataStore()

/**
 * The store file is named after the message class's fully qualified name, so each type gets its
 * own file.
 */
inline fun <reified T : Any> compatDataStore(): ReadOnlyProperty<Context, DataStore<T>> =
    dataStore(
        fileName = T::class.java.name,
        serializer = DataStoreSerializer(T::class.java)
    )


suspend fun <MessageType : GeneratedMessageLite<MessageType, BuilderType>, BuilderType : GeneratedMessageLite.Builder<MessageType, BuilderType>>
        DataStore<MessageType>.update(transform: suspend BuilderType.() -> BuilderType) =
    this.updateData {
        transform(
            requireNotNull(
                it.toBuilder() as? BuilderType
            )
        ).build()
    }

suspend fun <T> DataStore<T>.get() =
    this.data.first()

suspend fun putDataStoreMap(key: String, value: String?) {
    app.dataStoreMap.updateData {
        // A null value is stored as an empty string. With the default argument, a missing key also
        // reads back as an empty string, so these three cases look the same to callers.
        it.toBuilder().putDataMap(key, value.orEmpty())
            .build()
    }
}

suspend fun removeDataStoreMap(key: String) {
    app.dataStoreMap.update { this.removeDataMap(key) }
}

suspend fun getDataStoreMap(key: String, defaultValue: String = ""): String =
    app.dataStoreMap.get().getDataMapOrDefault(key, defaultValue)
