/*
 * Gives plaintext access to bundled assets by writing each requested asset as a file under
 * filesDir/assets_mirror. resolveFile is the path every reader goes through. It returns a cached
 * File while that file still exists. Otherwise it decrypts "<path>.enc" with AssetCipher or, if
 * that asset is absent, copies the raw asset, then records the result in resolved. open, openFd
 * and openFile wrap resolveFile and turn a null into FileNotFoundException. exists only probes
 * without writing, and clearMirror drops both the map and the directory.
 */
package com.renvoro.timer.utils

import android.content.Context
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * 运行期解密资源读取器。
 *
 * 本类将 assets 资源以明文形式 cache 到 `Context.filesDir/assets_mirror/` 下，
 * 并仿 `Context.getAssets()` 提供 [open] / [openFd] 入口。
 *
 * 内部按懒加载维护 `path -> File` 的映射：资源在第一次读取时才真正发生解密 IO，
 * 后续重复读取命中缓存。
 */
object AssetDecryptor {

    private const val ENC_SUFFIX = ".enc"
    private const val MIRROR_DIR = "assets_mirror"

    /** 已解析过的资源：`assetPath -> 明文文件`，避免重复读解密/重复写磁盘。 */
    private val resolved = ConcurrentHashMap<String, File>()

    private fun mirrorRoot(context: Context): File = File(context.applicationContext.filesDir, MIRROR_DIR)

    /** 解析一个相对 assets 根的资源路径，返回明文文件，不存在则返回 null。 */
    @Synchronized
    private fun resolveFile(context: Context, path: String): File? {
        // The exists check means a mirror file removed from disk, for example by clearMirror, is
        // rebuilt rather than returned stale.
        resolved[path]?.let { if (it.exists()) return it }

        val mirrorRoot = mirrorRoot(context)
        // The mirror keeps the asset's relative path, so "img/a.png" maps to
        // filesDir/assets_mirror/img/a.png. The method is synchronized on this object, so two
        // threads never write the same file at once.
        val mirror = File(mirrorRoot, path)
        val assets = context.applicationContext.assets
        try {
            // 优先解密成品。asset 不存在时 assets.open 会抛 FileNotFoundException。
            // 此处单独 catch 仅吞 FileNotFoundException，解密失败/写文件失败等其他异常会记录日志并返回 null。
            assets.open(path + ENC_SUFFIX).use { ins ->
                val data = AssetCipher.decrypt(ins.readBytes())
                // mkdirs is needed for nested asset paths, and writeBytes replaces any earlier
                // copy.
                mirror.parentFile?.mkdirs()
                mirror.writeBytes(data)
                resolved[path] = mirror
                return mirror
            }
        } catch (e: FileNotFoundException) {
            // 无加密成品 → 落到下面写明文兜底
        } catch (e: Exception) {
            // Any failure other than a missing .enc returns null without trying the raw asset,
            // including a decrypt error.
            LogUtils.e("AssetDecryptor", "解密资源失败: $path", e)
            return null
        }
        // 无加密成品 → 把原始 asset 写出到镜像目录
        try {
            // Reached only when "<path>.enc" does not exist among the assets.
            assets.open(path).use { ins ->
                mirror.parentFile?.mkdirs()
                mirror.writeBytes(ins.readBytes())
                resolved[path] = mirror
                return mirror
            }
        } catch (e: Exception) {
            LogUtils.e("AssetDecryptor", "读取原始资源失败: $path", e)
            return null
        }
    }

    /** 仿 [android.content.res.AssetManager.open]，返回明文输入流。 */
    @Throws(FileNotFoundException::class)
    fun open(context: Context, path: String): InputStream {
        val file = resolveFile(context, path)
        if (file == null || !file.exists()) {
            throw FileNotFoundException("无法解析资源: $path")
        }
        // Each call returns a new stream that the caller must close.
        return file.inputStream()
    }

    /**
     * 仿 [android.content.res.AssetManager.openFd]，返回指向明文缓存文件的只读 [ParcelFileDescriptor]。
     */
    @Throws(FileNotFoundException::class)
    fun openFd(context: Context, path: String): ParcelFileDescriptor {
        val file = resolveFile(context, path)
            ?: throw FileNotFoundException("无法解析资源: $path")
        // The descriptor covers the whole mirror file, starting at offset 0.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** 拿到明文缓存文件的 [File] 对象。 */
    @Throws(FileNotFoundException::class)
    fun openFile(context: Context, path: String): File {
        return resolveFile(context, path) ?: throw FileNotFoundException("无法解析资源: $path")
    }

    /** 判断指定资源是否存在（兼容加密/未加密两种形态） */
    fun exists(context: Context, path: String): Boolean {
        // This reads the map without taking resolveFile's lock, which ConcurrentHashMap permits.
        val mirror = resolved[path]
        if (mirror != null && mirror.exists()) return true
        val assets = context.applicationContext.assets
        try {
            // Opening and closing the asset neither decrypts nor writes anything, so a present
            // .enc counts as existing even if decrypting it would later fail.
            assets.open(path + ENC_SUFFIX).close()
            return true
        } catch (e: Exception) {
        }
        return try {
            assets.open(path).close(); true
        } catch (e: Exception) {
            false
        }
    }

    /** 预解析一组资源到镜像目录，失败的资源被忽略。 */
    fun preDecrypt(context: Context, paths: List<String>) {
        for (p in paths) {
            try {
                // resolveFile already logs and returns null on most failures, and this catch keeps
                // the loop going for the remaining paths.
                resolveFile(context, p)
            } catch (e: Exception) {
            }
        }
    }

    /** 清理镜像目录及缓存映射 */
    fun clearMirror(context: Context) {
        // After this, the next open for any path decrypts or copies the asset again.
        resolved.clear()
        val root = mirrorRoot(context)
        root.deleteRecursively()
    }
}
