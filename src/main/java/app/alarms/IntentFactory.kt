package app.alarms

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.speech.RecognizerIntent

/**
 * Intents to the system's pickers: a folder (storage access), a file, voice input.
 */
object IntentFactory {
    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

    /** Picks a folder and keeps access to it. */
    @JvmStatic
    fun createIntent(): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
        return intent
    }

    /** Asks the user for a folder where the app may store its files. */
    @JvmStatic
    fun createPermissionIntent(): Intent = createIntent()

    /** Opens one file of any type. */
    @JvmStatic
    fun getOpenFileIntent(): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        return intent
    }

    /** The root of the primary shared storage, the folder to suggest for imports. */
    @JvmStatic
    fun getRecommendedImportUri(context: Context): Uri {
        return DocumentsContract.buildRootUri(EXTERNAL_STORAGE_AUTHORITY, "primary")
    }

    @JvmStatic
    fun isVoiceAvailable(context: Context): Boolean {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        return intent.resolveActivity(context.packageManager) != null
    }

    /** Copies action, data, type, categories and extras of source into target. */
    @JvmStatic
    fun copyIntentData(source: Intent, target: Intent) {
        target.action = source.action
        if (source.data != null || source.type != null) {
            target.setDataAndType(source.data, source.type)
        }
        source.categories?.forEach { target.addCategory(it) }
        source.extras?.let { target.putExtras(it) }
    }
}
