package ru.calbelix.kd.plugin
