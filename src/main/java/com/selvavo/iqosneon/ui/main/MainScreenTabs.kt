package com.selvavo.iqosneon.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvavo.iqosneon.ble.IqosCommand
import com.selvavo.iqosneon.ble.IqosCommand.*
import com.selvavo.iqosneon.ble.ProtocolLogEntry
import com.selvavo.iqosneon.ble.VibrationFlags
import com.selvavo.iqosneon.ui.components.HardwareStage
import com.selvavo.iqosneon.ui.theme.LocalNeonPalette
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 每个页签是一列可滚动的内容。 */
@Composable
private fun TabColumn(content: @Composable ColumnScope.() -> Unit) =
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )

private fun onOff(v: Boolean?) = when (v) {
    true -> "开"
    false -> "关"
    null -> "--"
}

// ── 设备 ──

@Composable
internal fun DeviceTab(state: MainUiState, vm: MainScreenViewModel) = TabColumn {
    val dev = state.device
    HardwareStage(
        device = dev,
        edition = state.deviceEdition,
        gyroEnabled = state.gyroEnabled,
        todayPuffs = state.todayPuffs,
        dailyLimit = state.dailyLimit,
        sweepSeq = state.sweepSequence,
        sweepDirection = state.sweepDirection,
        compact = false,
        onToggleGyro = { vm.setGyro(!state.gyroEnabled) },
        onOpenEditionPicker = { vm.showThemeSheet(true) },
        onRefresh = vm::refresh,
    )
    SectionTitle("控制")
    ControlRow("亮度", dev.brightness?.name ?: "--", BRIGHTNESS_HIGH, BRIGHTNESS_LOW, vm::send)
    ControlRow("FlexPuff", onOff(dev.flexPuff), FLEX_PUFF_ON, FLEX_PUFF_OFF, vm::send)
    ControlRow("FlexBattery", dev.flexBattery?.name ?: "--", FLEX_BATTERY_PERF, FLEX_BATTERY_ECO, vm::send)
    ControlRow("PauseMode", onOff(dev.pauseMode), PAUSE_MODE_ON, PAUSE_MODE_OFF, vm::send)
    ControlRow("AutoStart", onOff(dev.autoStart), AUTO_START_ON, AUTO_START_OFF, vm::send)
    ControlRow("SmartGesture", onOff(dev.smartGesture), SMART_GESTURE_ON, SMART_GESTURE_OFF, vm::send)
    ControlRow("充电震动", onOff(dev.chargeVibration), CHARGE_VIB_ON, CHARGE_VIB_OFF, vm::send)
    ControlRow("锁定", onOff(dev.locked), LOCK, UNLOCK, vm::send)
    ControlRow("寻找设备", onOff(dev.finding), FIND_START, FIND_STOP, vm::send)

    SectionTitle("震动")
    val flags = dev.vibration ?: VibrationFlags(0, false, false, false, false)
    SwitchRow("加热开始", flags.heatStart) { vm.setVibration(flags.copy(heatStart = !flags.heatStart)) }
    SwitchRow("开始使用", flags.useStart) { vm.setVibration(flags.copy(useStart = !flags.useStart)) }
    SwitchRow("手动结束", flags.manualEnd) { vm.setVibration(flags.copy(manualEnd = !flags.manualEnd)) }
    SwitchRow("抽吸结束", flags.puffEnd) { vm.setVibration(flags.copy(puffEnd = !flags.puffEnd)) }

    SectionTitle("设备信息")
    InfoLine("型号", dev.model)
    InfoLine("软件版本", dev.swDis)
    InfoLine("制造商", dev.manufacturer)
    InfoLine("序列号", dev.serialNumber)
    InfoLine("充电盒固件", dev.chargerFw)
    InfoLine("烟杆固件", dev.stickFw)
    InfoLine("电池电压", dev.batteryVoltage?.let { String.format(Locale.US, "%.2f V", it) } ?: "--")
    InfoLine("充电盒温度", dev.chargerTempC?.let { "$it°C" } ?: "--")
    InfoLine("累计抽吸", dev.totalPuffs?.toString() ?: "--")
    InfoLine("计数", dev.secondCounter?.toString() ?: "--")
    InfoLine("地址", dev.deviceAddress ?: "--")
    InfoLine("上次同步", dev.lastSyncAtMs?.let { SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(it)) } ?: "--")
    dev.lastError?.let {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(it, color = LocalNeonPalette.current.danger, fontSize = 12.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = vm::clearError) { Text("关闭") }
        }
    }
}

/** 一项设备设置：标题、回读值，以及两条指令（按枚举名显示）。 */
@Composable
private fun ControlRow(title: String, value: String, a: IqosCommand, b: IqosCommand, send: (IqosCommand) -> Unit) {
    val palette = LocalNeonPalette.current
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = palette.textPrimary, modifier = Modifier.width(96.dp))
        Text(value, color = palette.primary, modifier = Modifier.width(48.dp))
        for (cmd in listOf(a, b)) {
            TextButton(onClick = { send(cmd) }) { Text(cmd.name, fontSize = 11.sp) }
        }
    }
}

// ── 统计 ──

@Composable
internal fun StatsTab(state: MainUiState, vm: MainScreenViewModel) = TabColumn {
    val palette = LocalNeonPalette.current
    Text("今日 ${state.todayPuffs} / ${state.dailyLimit}", color = palette.textPrimary, fontSize = 20.sp)
    SectionTitle("近 7 天")
    val max = (state.dayPuffs.maxOfOrNull { it.count } ?: 0).coerceAtLeast(1)
    state.dayPuffs.forEach { d ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(d.label, color = palette.textSecondary, fontSize = 12.sp, modifier = Modifier.width(40.dp))
            Box(Modifier.weight(1f).height(10.dp)) {
                Box(
                    Modifier.fillMaxWidth(d.count.toFloat() / max).fillMaxHeight()
                        .background(if (d.isToday) palette.primary else palette.secondary)
                )
            }
            Text("${d.count}", color = palette.textPrimary, fontSize = 12.sp, modifier = Modifier.width(40.dp).padding(start = 8.dp))
        }
    }
    Text("本月 ${state.monthPuffs} 根", color = palette.textPrimary)
    SectionTitle("设置")
    Stepper("每日上限", state.dailyLimit) { vm.setDailyLimit(it) }
    Stepper("每包价格", state.packPrice) { vm.setPackPrice(it) }
}

@Composable
private fun Stepper(title: String, value: Int, onChange: (Int) -> Unit) {
    val palette = LocalNeonPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = palette.textPrimary, modifier = Modifier.weight(1f))
        TextButton(onClick = { onChange(value - 1) }) { Text("−") }
        Text("$value", color = palette.primary)
        TextButton(onClick = { onChange(value + 1) }) { Text("+") }
    }
}

// ── Studio ──

@Composable
internal fun StudioTab(state: MainUiState, vm: MainScreenViewModel) {
    val palette = LocalNeonPalette.current
    Column(Modifier.fillMaxSize()) {
        SecondaryTabRow(
            selectedTabIndex = state.studioInitialTabIndex,
            containerColor = palette.surface,
            contentColor = palette.primary,
        ) {
            listOf("日志", "指令", "特征").forEachIndexed { i, t ->
                Tab(
                    selected = state.studioInitialTabIndex == i,
                    onClick = { vm.selectStudioTab(i) },
                    text = { Text(t) },
                    unselectedContentColor = palette.textSecondary,
                )
            }
        }
        Box(Modifier.weight(1f)) {
            when (state.studioInitialTabIndex) {
                0 -> LogPane(state, vm)
                1 -> CommandPane(state, vm)
                else -> CharPane(state)
            }
        }
    }
}

@Composable
private fun LogPane(state: MainUiState, vm: MainScreenViewModel) = TabColumn {
    val palette = LocalNeonPalette.current
    val fmt = remember { SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("${state.protocolLogs.size} 条", color = palette.textSecondary, modifier = Modifier.weight(1f))
        OutlinedButton(onClick = vm::clearLogs) { Text("清空") }
    }
    state.protocolLogs.asReversed().forEach { LogLine(it, fmt) }
}

@Composable
private fun LogLine(e: ProtocolLogEntry, fmt: SimpleDateFormat) {
    val palette = LocalNeonPalette.current
    val crc = when (e.crcOk) {
        true -> " ✓"
        false -> " ✗"
        null -> ""
    }
    Column(Modifier.fillMaxWidth().background(palette.surface).padding(6.dp)) {
        Text("${fmt.format(Date(e.timeMs))} ${e.dir}$crc", color = palette.textSecondary, fontSize = 11.sp)
        if (e.hex.isNotEmpty()) Text(e.hex, color = palette.primary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        if (e.decoded.isNotEmpty()) Text(e.decoded, color = palette.textPrimary, fontSize = 12.sp)
    }
}

@Composable
private fun CommandPane(state: MainUiState, vm: MainScreenViewModel) = TabColumn {
    val palette = LocalNeonPalette.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextField(state.customHex, vm::setCustomHex, Modifier.weight(1f), singleLine = true)
        Button(onClick = vm::sendCustomHex) { Text("发送") }
    }
    SwitchRow("文档原始帧", state.useDocRawCrc) { vm.setUseDocRaw(it) }
    IqosCommand.entries.forEach { cmd ->
        Row(
            Modifier.fillMaxWidth().clickable { vm.send(cmd) }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(cmd.name, color = palette.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            if (cmd in state.verifiedCommands) Text("✓已验证", color = palette.mint, fontSize = 11.sp)
        }
    }
}

/** 每个 AUX 特征的最新字节（十六进制）；最近一次变动的字节以 [ ] 标出。 */
@Composable
private fun CharPane(state: MainUiState) = TabColumn {
    val palette = LocalNeonPalette.current
    val dev = state.device
    dev.rawChars.forEach { (key, bytes) ->
        val changed = if (key == dev.lastChangedCharKey) dev.lastChangedByteIndices else emptySet()
        val hex = buildAnnotatedString {
            bytes.forEachIndexed { i, b ->
                if (i > 0) append(' ')
                val h = "%02X".format(b)
                if (i in changed) withStyle(SpanStyle(color = palette.warm)) { append("[$h]") } else append(h)
            }
        }
        Column(Modifier.fillMaxWidth().background(palette.surface).padding(6.dp)) {
            Text(key, color = palette.textSecondary, fontSize = 11.sp)
            Text(if (bytes.isEmpty()) AnnotatedString("--") else hex, color = palette.primary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

// ── 设置 ──

@Composable
internal fun SettingsTab(state: MainUiState, vm: MainScreenViewModel) = TabColumn {
    val palette = LocalNeonPalette.current
    SwitchRow("陀螺仪", state.gyroEnabled) { vm.setGyro(it) }
    SwitchRow("自动连接", state.autoConnectEnabled) { vm.setAutoConnect(it) }
    SwitchRow("防丢提醒", state.antiLostEnabled) { vm.setAntiLost(it) }
    if (state.antiLostEnabled && state.device.connected) Text("守护中", color = palette.mint, fontSize = 12.sp)
    if (state.lastLostTimeMs > 0) {
        val t = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(state.lastLostTimeMs))
        InfoLine("上次断连", t)
    }
    SectionTitle("冷静")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { vm.startCooldown(30) }) { Text("冷静 30 分钟") }
        OutlinedButton(onClick = { vm.startCooldown(60) }) { Text("冷静 60 分钟") }
    }
    val rem = state.cooldownRemainingSec
    if (rem > 0) {
        Text(String.format(Locale.US, "%02d:%02d", rem / 60, rem % 60), color = palette.warm, fontSize = 20.sp)
    }
    SectionTitle("外观")
    OutlinedButton(onClick = { vm.showThemeSheet(true) }) { Text("主题与配色") }
}
