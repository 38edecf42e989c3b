package com.example.intenyte.schedule

// Tipos de dispositivo
enum class DeviceType {
    SWITCH,      // Interruptor
    FAN,         // Ventilador
    FAN_SPEED    // Velocidad del ventilador
}
