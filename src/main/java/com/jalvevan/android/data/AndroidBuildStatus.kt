package com.jalvevan.android.data

/** Логические состояния Android-сборки по ответу бэкенда. */
enum class AndroidBuildStatus { Active, Inactive, Expired }
