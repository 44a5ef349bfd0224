// Stands in for the host app (com.flextv.livestore): one actor of a movie.
package com.flextv.livestore.models;

public class CastModel {
    private final String name;

    public CastModel(String name) { this.name = name; }

    public String getName() { return name; }
}
