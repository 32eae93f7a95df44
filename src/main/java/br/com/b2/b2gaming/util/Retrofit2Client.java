/*
 * Holds one Retrofit instance, with a lenient Gson converter, for the most recent endpoint.
 * getInstance rebuilds it whenever the endpoint differs, and callers that kept the older instance
 * keep the older base URL.
 */
package br.com.b2.b2gaming.util;

import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Retrofit2Client {

    private static Retrofit2Client instance;

    private final String endpoint;

    /**
     * Built once per instance. With endpoint x/api the base becomes x/api/, so financeiro resolves
     * to x/api/financeiro.
     */
    public Retrofit retrofit;

    /**
     * endpoint keeps the caller's string unmodified, so getInstance compares raw values: "x/api"
     * and "x/api/" count as different and cause a rebuild.
     */
    private Retrofit2Client(String endpoint) {
        this.endpoint = endpoint;
        // ENDPOINT vem sem a barra final; o Retrofit exige a barra na baseUrl
        this.retrofit = new Retrofit.Builder()
                .baseUrl(endpoint.endsWith("/") ? endpoint : endpoint + "/")
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build();
    }

    /**
     * Synchronized so two threads cannot each build a client at the same time. A null endpoint
     * throws NullPointerException at the constructor's endsWith.
     */
    public static synchronized Retrofit2Client getInstance(String endpoint) {
        if (instance == null || !instance.endpoint.equals(endpoint)) {
            instance = new Retrofit2Client(endpoint);
        }
        return instance;
    }
}
