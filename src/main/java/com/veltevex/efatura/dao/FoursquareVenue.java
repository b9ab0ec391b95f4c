/*
 * Holds one venue's data as plain mutable fields, filled one setter at a time; nothing is checked
 * or derived. Text fields start null and lat and lng start at 0, so a venue whose coordinates were
 * never set reads as the point 0,0 rather than as missing.
 */
package com.veltevex.efatura.dao;

/**
 * A Foursquare venue found for a merchant's NIF. url is the icon of its first category.
 */
public class FoursquareVenue {

    private String nome = null;
    private String nif = null;
    private String foursqareid = null;
    private String webpage = null;
    private String morada = null;
    private String city = null;
    private String country = null;
    /**
     * 0 is itself a valid coordinate, so neither lat nor lng has a value that marks it as unset.
     */
    private double lat = 0;
    private double lng = 0;
    private String foursqarecatid = null;
    private String url = null;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    public String getFoursqareid() {
        return foursqareid;
    }

    public void setFoursqareid(String foursqareid) {
        this.foursqareid = foursqareid;
    }

    public void setWebpage(String webpage) {
        this.webpage = webpage;
    }

    public String getMorada() {
        return morada;
    }

    public void setMorada(String morada) {
        this.morada = morada;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setFoursqarecatid(String foursqarecatid) {
        this.foursqarecatid = foursqarecatid;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Any text is accepted; nothing here checks that it is a URL.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
