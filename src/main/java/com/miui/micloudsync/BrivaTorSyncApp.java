package com.miui.micloudsync;

import R.E2eeManager;

import app.media.ForegroundServiceCompat;

import android.app.Application;
import android.util.Log;

import http.HttpClient;

import log.config.LogConfigs;

import brivator.compat.independent.BrivaTorLib;

import logging.Logger;

public class BrivaTorSyncApp extends Application {

    private static BrivaTorSyncApp instance;

    private void initSdk() {
        //初始化日志记录
        Logger.Printer sink = LogConfigs.createConsoleLogger();
        // The console sink is passed into the file logger, and the result becomes the sink.
        sink = LogConfigs.createFileLogger(getApplicationContext(), sink);
        Logger.setSink(sink);
    }

    @Override
    public void onCreate() {
        Log.d("BrivaTorSyncApp", "commininit");
        // BrivaTorLib.init() runs before super.onCreate() and before instance is set, so it cannot
        // reach this app through the static field.
        BrivaTorLib.init();
        super.onCreate();
        instance = this;

        // The log sink is set before the HTTP and E2EE setup below, so their Logger output goes to
        // it.
        initSdk();

        // http模块初始化
        HttpClient.initialize(this);
        // 初始化e2ee服务
        E2eeManager.getInstance().init(this, "brivator");
        // 创建云服务通知通道
        ForegroundServiceCompat.createNotificationChannel(this);
    }
}
