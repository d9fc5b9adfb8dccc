package com.evmero.protocol.model.enums

enum class ESex { MAN, WOMEN }

enum class ESocailMsg { PHONE, SMS, OTHER }

enum class ELanguage { CHINA, CHINA_TRADITIONAL, ENGLISH, DEUTSCH, VIETNAM }

enum class ETimeMode { MODE_12, MODE_24 }

enum class ETemperatureUnit { NONE, CELSIUS, FAHRENHEIT }

enum class EAllSetType { SPO2H_NIGHT_AUTO_DETECT }

enum class EEcgDataType { MANUALLY, AUTO }

/** How a read or setting operation went. */
enum class EOprateStauts { READ_SUCCESS, READ_FAIL, SETTING_SUCCESS, SETTING_FAIL, UNKNOW }

/** The state of a heart-rate spot check. */
enum class EHeartStatus { STATE_HEART_BUSY, STATE_HEART_DETECT, STATE_HEART_NORMAL, STATE_HEART_WEAR_ERROR }
