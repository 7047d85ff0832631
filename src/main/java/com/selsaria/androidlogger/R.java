package com.selsaria.androidlogger;

public final class R {
}
