package com.example.h_ble;

public final class R {
    private R(){}
}
