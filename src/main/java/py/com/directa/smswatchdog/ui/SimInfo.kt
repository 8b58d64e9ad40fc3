package py.com.directa.smswatchdog.ui

/** Dados de um chip (SIM) ativo. */
data class SimInfo(
    val slot: Int,          // 0 = SIM 1, 1 = SIM 2...
    val carrier: String,
    val autoNumber: String? // numero lido automaticamente (formato +595...), ou null
)
