/*
 * Keeps one process-wide AES key and uses it to encrypt files into copies ending in
 * ENCRYPTED_SUFFIX and to decrypt those copies back to plain files under the app's files
 * directory. getInstance must run first: it loads the Base64 key from SecureStringStore, or
 * generates and stores a new 16-byte key. Until then, the companion helpers that read _instance
 * skip their work. prepareAllVideosForProgram decrypts a list of files in parallel on the IO
 * dispatcher and counts them down in pendingVideos. When the last one finishes, it posts a single
 * onFileDecrypted to the main thread, and the cleanup helpers can cancel that work and remove
 * plain copies.
 */
package com.telvetro.core.etc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import com.telvetro.core.keystore.SecureStringStore
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.Key
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Instrumented
class EncryptionManager private constructor() {

    companion object {
        const val CRYPTO_KEY_SIZE = 16 // 128 bit key
        private const val BUFFER_SIZE = 10240
        /**
         * PKCS5 padding always adds 1 to 16 bytes, so a 10000-byte source becomes a 10016-byte
         * encrypted file and decrypts back to 10000.
         */
        private const val AES_ALGORITHM = "AES/ECB/PKCS5Padding"
        private const val KEY_SPEC_ALGORITHM = "AES"
        const val ENCRYPTED_SUFFIX = "-enc"
        private val TAG = com.google.android.gms.dynamite.g.i0("EncryptionManager")

        /**
         * Volatile so the unsynchronized null check in getInstance sees an instance that another
         * thread has fully set up.
         */
        @Volatile
        private var _instance: EncryptionManager? = null

        // factory method for singleton
        fun getInstance(appContext: Context, prefs: SecureStringStore, prefsKey: String, storageDir: String): EncryptionManager {
            if (_instance == null) {
                synchronized(this) {
                    if (_instance == null) {
                        val newInstance = EncryptionManager()
                        newInstance._appContext = appContext
                        newInstance._path = storageDir

                        try { // Fetch the crypto key from prefs, if none, generate a new one
                            // A null or empty stored value is treated as having no key yet, and a
                            // new one is generated.
                            var cryptoKey = prefs.decrypt(prefsKey)
                            if (cryptoKey.isNullOrEmpty()) {
                                // The 16 random bytes become a 24-character Base64 string ending
                                // in "==", stored under prefsKey so the same key can decrypt files
                                // on later launches.
                                val cryptoKeyData = generateCryptoSeed()
                                cryptoKey = Base64.encodeToString(cryptoKeyData, Base64.DEFAULT)
                                prefs.encryptAndPut(prefsKey, cryptoKey)
                                LogInstrumentation.d(TAG, "created new crypto key")
                            } else {
                                LogInstrumentation.d(TAG, "got crypto key from prefs")
                            }

                            // Decoding returns the raw 16 bytes, and that length makes the cipher
                            // AES-128.
                            newInstance._aesKey = SecretKeySpec(Base64.decode(cryptoKey, Base64.DEFAULT), KEY_SPEC_ALGORITHM)
                        } catch (e: Exception) {
                            LogInstrumentation.e(TAG, "getInstance: Error initializing: ${e.message}")
                            // A failure leaves _instance null, so the next getInstance call starts
                            // over.
                            throw IllegalStateException("Failed to initialize EncryptionManager", e)
                        }
                        // Assigned only after _aesKey is set, so no thread can see an instance
                        // without a key.
                        _instance = newInstance
                    }
                }
            }
            return _instance!!
        }


        private fun generateCryptoSeed(): ByteArray = SecureRandom().let { ByteArray(CRYPTO_KEY_SIZE).apply { it.nextBytes(this) } }

        @JvmStatic
        fun deleteAllFiles() {
            _instance?.let {
                LogInstrumentation.d(TAG, "deleteAllFiles")
                val fullPath = File(it._appContext.filesDir, it._path)
                fullPath.list()?.let { files ->
                    files.forEach { file ->
                        File(fullPath, file).apply {
                            if (exists()) {
                                val result = delete()
                                if (!result) {
                                    LogInstrumentation.e(TAG, "Deleting file: $file FAILED")
                                }
                            }
                        }
                    }
                }
            } ?: run {
                LogInstrumentation.e(TAG, "deleteAllFiles: _instance is null" )
            }
        }

        // delete any decrypted videos (files without the encrypted suffix)
        fun deleteAnyDecryptedVideos() {
            _instance?.let {
                LogInstrumentation.d(TAG, "deletingAnyDecryptedVideos")
                val fullPath = File(it._appContext.filesDir, it._path)
                fullPath.list()?.let { files ->
                    files.filter { filename ->
                        !filename.endsWith(ENCRYPTED_SUFFIX)
                    }?.forEach { filename ->
                        File(fullPath, filename).apply {
                            if (exists()) {
                                val result = delete()
                                if (!result) {
                                    LogInstrumentation.e(TAG, "Deleting file: $filename FAILED")
                                }
                            }
                        }
                    }
                }
            } ?: run {
                LogInstrumentation.e(TAG, "deleteAnyDecryptedVideos: _instance is null")
            }
        }

        fun deleteDecryptedVideos() {
            // The copy loop in decryptFile does not check for cancellation, so cancelling only
            // stops jobs that have not yet entered it.
            _instance?.cancelPrepareVideos()

            deleteAnyDecryptedVideos()
        }

        /**
         * Works in filesDir/folderName rather than _path. A null filename or a missing instance
         * does nothing.
         */
        fun deleteFile(videoFilename: String?, folderName: String) {
            _instance?.let {
                videoFilename?.let { filename ->
                    LogInstrumentation.d(TAG, "deleteFile: $filename START")
                    val fullPath = File(it._appContext.filesDir, folderName)

                    val fileToDelete = File(fullPath, filename)
                    if (fileToDelete.exists()) {
                        if (!fileToDelete.delete()) {
                            LogInstrumentation.e(TAG, "deleteFile: $filename FAILED")
                        } else {
                            LogInstrumentation.d(TAG, "deleteFile: $filename SUCCESS")
                        }
                    } else {
                        LogInstrumentation.e(TAG, "deleteFile: $filename NOT FOUND")
                    }
                }
            }
        }

        /**
         * Writes filesDir/folderName/<name>-enc and leaves the source file in place. Returns true
         * without rewriting when that copy already exists, and false when there is no instance or
         * any error occurs.
         */
        fun encryptFile(file: File, folderName: String): Boolean {
            var result = false

            _instance?.let {
                LogInstrumentation.d(TAG, "encryptFile: ${file.name} START")

                val fullPath = File(it._appContext.filesDir, folderName)
                val fileToWrite = File(fullPath, "${file.name}${ENCRYPTED_SUFFIX}")
                if (fileToWrite.exists()) {
                    LogInstrumentation.e(TAG, "encryptFile: Encrypted file exists, nothing to do")
                    // This returns from encryptFile itself, not just from the let block.
                    return true
                }
                try {
                    FileOutputStream(fileToWrite).use { stream ->
                        FileInputStream(file).use { input ->
                            val aes = Cipher.getInstance(AES_ALGORITHM)
                            aes.init(Cipher.ENCRYPT_MODE, it._aesKey)

                            // Closing the CipherOutputStream writes the final padded block, and
                            // the use blocks close it before the file stream.
                            CipherOutputStream(
                                stream,
                                aes
                            ).use { cipherOutputStream ->
                                val buffer = ByteArray(BUFFER_SIZE)
                                var bytesRead = input.read(buffer)
                                // Loops until read returns -1, copying up to BUFFER_SIZE bytes per
                                // pass. A 25000-byte file takes reads of 10240, 10240 and 4520.
                                while (bytesRead >= 0) {
                                    cipherOutputStream.write(buffer, 0, bytesRead)
                                    bytesRead = input.read(buffer)
                                }
                            }
                        }
                    }
                    result = true
                    LogInstrumentation.d(TAG, "encryptFile: ${file.name} SUCCESS")
                } catch (e: Throwable) {
                    // Error Encrypting, delete intermediate file if it exists
                    LogInstrumentation.e(TAG, "encryptFile: Error Encrypting, delete: ${file.name} : ${e.message}")
                    // The partial -enc file must go, or the next call would see it at the exists
                    // check and return true.
                    if (fileToWrite.exists()) {
                        fileToWrite.delete()
                    }
                }
            }
            return result
        }

        /**
         * Only checks that the file exists. A null or empty path gives false, so the !! is reached
         * only with a non-empty path.
         */
        fun isFileReady(filePath: String?): Boolean {
            return if (TextUtils.isEmpty(filePath)) {
                false
            } else {
                return File(filePath!!).exists()
            }
        }
        }

    private lateinit var _appContext: Context
    /**
     * Folder under filesDir where prepareAllVideosForProgram decrypts; set once in getInstance.
     */
    lateinit var _path: String
    private lateinit var _aesKey: Key
    /**
     * Acts as the busy flag for prepareAllVideosForProgram. It is not cleared when a run finishes,
     * so another run starts only after unregister.
     */
    @JvmField
    var _callback: DecryptedFileCallback? = null

    /**
     * SupervisorJob stops one failing decrypt job from cancelling its siblings, and Dispatchers.IO
     * lets several jobs run at once.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Synchronized because jobs are added on the caller's thread and removed by completion
     * handlers on worker threads.
     */
    private val activeJobs: MutableList<Job> = Collections.synchronizedList(mutableListOf())

    /**
     * Decrypts filesDir/tokenId/<name>-enc into filesDir/tokenId/<name>. Returns true for an empty
     * name or an existing plain copy, and false when the -enc file is missing or decryption
     * throws.
     */
    fun decryptFile(videoFilename: String?, tokenId: String?): Boolean {
        var result = false

        if (videoFilename.isNullOrEmpty()) return true

        LogInstrumentation.d(TAG, "decryptFile: $videoFilename")
        val fullPath = File(_appContext.filesDir, tokenId)
        val fileToWrite = File(fullPath, videoFilename)
        if (fileToWrite.exists()) {
            // in this case we've already decrypted, return early as a success
            LogInstrumentation.d(TAG, "decryptFile: $fileToWrite already decrypted")
            return true
        }
        val fileToRead = File(fullPath, "${videoFilename}${ENCRYPTED_SUFFIX}")
        if (fileToRead.exists()) {
            try {
                FileInputStream(fileToRead).use { input ->
                    FileOutputStream(fileToWrite).use { output ->
                        val aes = Cipher.getInstance(AES_ALGORITHM)
                        aes.init(Cipher.DECRYPT_MODE, _aesKey)

                        CipherInputStream(input, aes).use { cipherInputStream ->
                            val buffer = ByteArray(BUFFER_SIZE)
                            var bytesRead = cipherInputStream.read(buffer)
                            while (bytesRead >= 0) {
                                output.write(buffer, 0, bytesRead)
                                bytesRead = cipherInputStream.read(buffer)
                            }
                        }
                    }
                }
                result = true
                LogInstrumentation.d(TAG, "decryptFile: $videoFilename SUCCESS")
            } catch (e: Exception) {
                LogInstrumentation.e(TAG, "decryptFile: Error Decrypting, delete: ${fileToRead.absolutePath}  ${e.message}")
                if (fileToWrite.exists()) {
                    fileToWrite.delete()
                }
            }
        } else {
            LogInstrumentation.e(TAG, "decryptFile: error creating output file: ${fileToRead.name}")
        }
        return result
    }

    private fun cancelPrepareVideos() {
        synchronized(activeJobs) {
            // Iterates a copy so that completion handlers removing jobs from activeJobs cannot
            // change the list mid-loop.
            ArrayList(activeJobs).forEach { job ->
                job.cancel()
            }
            activeJobs.clear()
        }
    }

    /**
     * Starts one IO coroutine per token, each decrypting <token>-enc inside _path, and returns
     * before any of them finishes.
     */
    fun prepareAllVideosForProgram(exerciseTokens: List<String>, callback: DecryptedFileCallback?) {
        // A null callback passes this check, so a call made with null is never refused as busy.
        if (_callback != null) { // Check if already prepping, if so ignore
            LogInstrumentation.w(TAG, "prepareAllVideosForProgram: prepare already in progress, ignore")
            return
        }

        _callback = callback
        // Set before any job launches, so an early finisher cannot reach zero while others are
        // still being added. With three tokens, the count goes 3, 2, 1, 0, and only the last job
        // notifies.
        pendingVideos.set(exerciseTokens.size)
        // An empty list starts no jobs, so nothing would ever decrement the count; notify right
        // away.
        if (exerciseTokens.isEmpty()) notifyDecrypted()

        LogInstrumentation.d(TAG, "prepareAllVideosForProgram: START")

        // decrypt vids
        exerciseTokens.forEach { token ->
            val job = coroutineScope.launch {
                decryptExerciseVideo(token)
            }
            activeJobs.add(job)
            // Runs on normal completion and on cancellation alike.
            job.invokeOnCompletion {
                // remove finished job
                activeJobs.remove(job)
            }
        }
        LogInstrumentation.d(TAG, "prepareAllVideosForProgram: END")
    }

    /**
     * Counts the decrypt jobs still unfinished in the current run. It is atomic because jobs
     * finish on different IO threads.
     */
    private val pendingVideos = AtomicInteger(0)

    // decrypt one exercise video in the storage folder; the last one to finish tells the callback
    private fun decryptExerciseVideo(token: String) {
        // Failures still decrement the count, so the callback fires after all jobs end, with no
        // per-file result.
        if (!decryptFile(token, _path)) {
            LogInstrumentation.e(TAG, "decryptExerciseVideo: failed for $token")
        }
        if (pendingVideos.decrementAndGet() == 0) notifyDecrypted()
    }

    // posts onFileDecrypted on the main thread
    private fun notifyDecrypted() {
        // _callback is read when the posted block runs, so an unregister before then drops the
        // notification.
        Handler(Looper.getMainLooper()).post { _callback?.onFileDecrypted() }
    }

    /**
     * Clearing _callback also lets the next prepareAllVideosForProgram call start.
     */
    fun unregister() {
        LogInstrumentation.d(TAG, "unregister callback")
        _callback = null
    }
}
