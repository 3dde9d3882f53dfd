/*
 * Holds one lazily created Retrofit client for the backend, set up with Gson parsing, RxJava2 call
 * adapting and an OkHttp client with 3000 ms connect and read timeouts. The base URL comes from a
 * system property, with a fixed address as the fallback.
 */
package com.zenbetix.friend.common.network

import android.content.pm.ApplicationInfo
import android.util.Log

import com.zenbetix.friend.common.App

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 *@包名：com.zenbetix.friend.common.network
 *@类名：NetWorkManager
 */
class NetWorkManager private constructor() {
    var retrofit: Retrofit? = null
    private val TAG = javaClass.simpleName
    private val BASE_URL = System.getProperty("friend.base_url") ?: "http://203.0.113.10:8080"
    val SHARE_BASE_URL = System.getProperty("friend.share_base_url") ?: BASE_URL
    private val httpClient: OkHttpClient

    /**
     * This block must stay below TAG and BASE_URL, because the okhttpClient getter reads TAG and
     * init() reads BASE_URL and httpClient.
     */
    init {
        httpClient = okhttpClient
        init()
    }

    private fun init() {
        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(buildGson()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient)
            .build()
    }

    //设置okhttp
    private val okhttpClient: OkHttpClient
        get() {
            val interceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    Log.i(TAG, message)
                }
            })
            // Bodies carry credentials and tokens, so they are logged only by a debuggable build.
            val level = if (App.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            // Both interceptors get the same level: a network one logging through Log.i and an
            // application one logging through Log.e.
            interceptor.setLevel(level)
            val client =  OkHttpClient.Builder()
                .addNetworkInterceptor(interceptor)
                .addInterceptor(
                    HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                        override fun log(message: String) {
                            Log.e(TAG, message)
                        }
                    }).setLevel(level)
                )
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .build()
            return client
        }

    companion object {
        @get:JvmName("instance") val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            NetWorkManager()
        }

        fun getInstance(): NetWorkManager {
            return instance
        }
    }

    /**
     * Every access calls retrofit.create again and returns a new HttpService proxy.
     */
    @get:JvmName("httpService") val httpService get() = getHttpService()
    fun getHttpService(): HttpService {
        return retrofit!!.create(HttpService::class.java)
    }

    /**
     * IDENTITY keeps field names exactly as written, so entity property names must match the JSON
     * keys. serializeNulls writes null fields into the JSON instead of leaving them out.
     */
    private fun buildGson(): Gson {
        return GsonBuilder()
            .serializeNulls() //序列化null
            .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY) // 字段名保持原样
            .create()
    }
}
