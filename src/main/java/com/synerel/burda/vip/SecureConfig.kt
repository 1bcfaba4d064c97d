/*
 * Supplies configuration strings that Dart fetches over the security channel. Each string is
 * stored as Base64 fragments whose bytes are XOR-masked. values decodes every entry again on each
 * call and returns a new map, with nothing cached.
 */
package com.synerel.burda.vip

import android.util.Base64

internal object SecureConfig {
    /**
     * Each entry has its own key, which must match the one used to mask that entry, or the result
     * is unreadable text.
     */
    fun values(): Map<String, String> = mapOf(
        "appsScriptUrl" to decode(
            listOf("SFRUUFMaDw9T", "Q1JJUFQOR09P", "R0xFDkNPTQ9N", "QUNST1MPUw9h", "a0ZZQ0JaZ2cV", "c2R4ZXdLTGdn", "a1hEQU5GdxFO", "cUR5EEpwY1pJ", "b1BOF2REdnQT", "ZnRPQXVMQ0YT", "EkpIUHljV2VN", "EE5qbEVmdRgP", "RVhFQw=="),
            32,
        ),
        "presenceScriptUrl" to decode(
            listOf("WUVFQUILHh5C", "UkNYQUUfVl5e", "Vl1UH1JeXB5c", "UFJDXkIeQh5w", "eldIUlNIZF1o", "dRxBQ2dDVUlF", "Vll7XlhDSHZr", "dXl0CXNCZwF3", "RFJwVHl/B358", "f3JBY3JkCXB9", "YEkHe0kBQXVa", "CUdkcwJ4fEQe", "VElUUg=="),
            49,
        ),
        "presenceSecret" to decode(
            listOf("IDcwIzsrbzc", "4NyxvNCdvMCMx", "NiUnLidvI", "CswbzErMG87IzI="),
            66,
        ),
        "openSheetBaseUrl" to decode(
            listOf("OycnIyBpfHw8", "IzY9IDs2Nid9", "Nj84fSA7fGIr", "AwdlABoUYBoS", "ZTgBKgYkMiEd", "N2UAYxEgYmVi", "IjFlOBAbMD0A", "MBtkI2oa"),
            83,
        ),
        "telegramSheetUrl" to decode(
            listOf("DBAQFBdeS0sL", "FAEKFwwBARBK", "AQgPShcMS1Uc", "NDBSNy0jVy0l", "Ug82HTETBRYq", "AFI3VCYXVVJV", "FQZSDycsBwo3", "ByxTFF0tSxAB", "CAEDFgUJ"),
            100,
        ),
    )

    /**
     * The fragments are joined before decoding, so only the joined string has to be valid Base64.
     * Each byte is XORed with the low 8 bits of key and the result is read as UTF-8. For example,
     * byte 0x41 with key 32 (0x20) gives 0x61.
     */
    private fun decode(parts: List<String>, key: Int): String {
        val data = Base64.decode(parts.joinToString(""), Base64.NO_WRAP)
        return ByteArray(data.size) { index -> (data[index].toInt() xor key).toByte() }
            .toString(Charsets.UTF_8)
    }
}
