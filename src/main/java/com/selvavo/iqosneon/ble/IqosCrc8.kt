/*
 * Computes and checks the CRC8 that ends each frame, and converts frames to and from hex. TABLE
 * holds the per-byte CRC step, calcFrameCrc runs it over a frame's inner bytes, and appendFrameCrc
 * and verifyFrameCrc are both built on calcFrameCrc.
 */
package com.selvavo.iqosneon.ble

/**
 * IQOS 帧 CRC8：poly=0x07，高位先行，init=0，输出不异或。
 */
object IqosCrc8 {

    /** 逐字节查表计算。覆盖 bytes[2:n-1]，首2字节和末字节不参与。 */
    fun calcFrameCrc(bytes: ByteArray): Int {
        var c = 0
        // With fewer than 4 bytes this range is empty, so the result is 0.
        for (i in 2..bytes.size - 2) {
            c = TABLE[(c xor (bytes[i].toInt() and 0xFF)) and 0xFF]
        }
        return c
    }

    /**
     * 封包：`[prefix] + [CRC]`。
     * 返回末字节 = calcFrameCrc(前缀)。
     */
    fun appendFrameCrc(prefix: ByteArray): ByteArray {
        val out = ByteArray(prefix.size + 1)
        System.arraycopy(prefix, 0, out, 0, prefix.size)
        // The CRC is computed on out, whose last slot is still 0 and is skipped, so the prefix's
        // own last byte is covered; calling it on prefix would leave that byte out.
        out[out.size - 1] = calcFrameCrc(out).toByte()
        return out
    }

    /**
     * 校验帧 CRC。
     * - 长度不足 4 字节返回 false；
     * - byte0 非 0 时无法判断，返回 null；
     * - 否则比对末字节与计算出的 CRC。
     */
    fun verifyFrameCrc(bytes: ByteArray): Boolean? {
        if (bytes.size < 4) return false
        if ((bytes[0].toInt() and 0xFF) != 0) return null
        return calcFrameCrc(bytes) == (bytes.last().toInt() and 0xFF)
    }

    // ── hex 辅助：hex ↔ ByteArray ──
    fun bytesToHex(bytes: ByteArray, sep: String = " "): String =
        bytes.joinToString(sep) { "%02X".format(it.toInt() and 0xFF) }

    fun hexToBytes(hex: String): ByteArray {
        val clean = hex.replace(Regex("[^0-9A-Fa-f]"), "")
        // An odd digit count, or input with no hex digits, throws IllegalArgumentException; a 0x
        // prefix loses only its x.
        require(clean.isNotEmpty() && clean.length % 2 == 0) { "" }
        return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** CRC8 查表（poly=0x07）。 */
    val TABLE = IntArray(256) { i ->
        var c = i
        repeat(8) { c = if ((c and 0x80) != 0) ((c shl 1) xor 0x07) and 0xFF else (c shl 1) and 0xFF }
        c
    }
}
