/*
 * Holds one merchant's data as plain mutable fields with getters and setters. The only logic is in
 * the location setters: setLocation, setStringLocation and setCommaSeparatedLocation each write
 * both stringLocation and location together, so a point and its text always change in the same
 * call. Text read back from the location column becomes a point again only through
 * setCommaSeparatedLocation, which setStringLocation calls. Every other field is stored exactly as
 * given, with no checks, and defaults to null or 0.
 */
package com.veltevex.efatura.dao;

import com.veltevex.efatura.utils.GeoPoint;

/**
 * A merchant (invoice issuer), as kept in table emitentes. valorTotal is in cents. The location is
 * kept both as the "lat,lng" text of the location column and as a GeoPoint; each setter keeps
 * the two in step.
 */
public class Emitente {

    private String nif = null;
    private String nomeFinancas = null;
    private String nomeParse = null;
    private String actividade = null;
    private String actividadeDesc = null;
    private String nifptResponse = null;
    /**
     * Raw text of the location column. It is written only by setLocation and
     * setCommaSeparatedLocation, never on its own, because setStringLocation delegates to the
     * parser.
     */
    private String stringLocation = null;
    private String fsquarecatid = null;
    private String country = null;
    private String city = null;
    private String postalCode = null;
    private String webpage = null;
    private String address = null;
    private String fsquareid = null;
    private String prefix = null;
    private String parseid = null;
    private String cae = null;
    /**
     * Parsed form of stringLocation. It is null when there is no location or when the text did not
     * parse, so a non-null stringLocation does not guarantee a non-null point.
     */
    private GeoPoint location = null;
    private int reported = 0;
    private double valorTotal = 0.0;
    private int numFaturas = 0;

    public String getNif() {
        return nif;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    public String getNomeFinancas() {
        return nomeFinancas;
    }

    public void setNomeFinancas(String nomeFinancas) {
        this.nomeFinancas = nomeFinancas;
    }

    public String getNomeParse() {
        return nomeParse;
    }

    public void setNomeParse(String nomeParse) {
        this.nomeParse = nomeParse;
    }

    public String getActividade() {
        return actividade;
    }

    public void setActividade(String actividade) {
        this.actividade = actividade;
    }

    public String getActividadeDesc() {
        return actividadeDesc;
    }

    public void setActividadeDesc(String actividadeDesc) {
        this.actividadeDesc = actividadeDesc;
    }

    public String getNifptResponse() {
        return nifptResponse;
    }

    public void setNifptResponse(String nifptResponse) {
        this.nifptResponse = nifptResponse;
    }

    public String getStringLocation() {
        return stringLocation;
    }

    /**
     * Value of the location column, read back as setCommaSeparatedLocation reads it.
     */
    public void setStringLocation(String stringLocation) {
        // Routing through the parser means the text and the point cannot disagree, which a plain
        // assignment to stringLocation would allow.
        setCommaSeparatedLocation(stringLocation);
    }

    public GeoPoint getLocation() {
        return location;
    }

    /**
     * Also sets the "lat,lng" text that is stored in the location column; null clears both.
     */
    public void setLocation(GeoPoint location) {
        this.location = location;
        // Built by concatenating the two getters around a comma, so the text reads back through
        // setCommaSeparatedLocation as long as both values print as plain numbers.
        this.stringLocation = location == null ? null : location.getLatitude() + "," + location.getLongitude();
    }

    /**
     * Takes "lat,lng", e.g. "38.7223,-9.1393". The text is kept as given; the GeoPoint is left
     * null when the text is null or is not two numbers separated by a comma.
     */
    public void setCommaSeparatedLocation(String commaSeparatedLocation) {
        this.stringLocation = commaSeparatedLocation;
        // Cleared before parsing, so a failed parse never leaves the previous point attached to
        // the new text.
        this.location = null;
        if (commaSeparatedLocation != null) {
            // Examples: "38.7,-9.1" gives two parts and a point. "38.7" and "38.7," each give one
            // part (String.split drops a trailing empty part), and "1,2,3" gives three, so none of
            // these becomes a point.
            String[] latLng = commaSeparatedLocation.split(",");
            if (latLng.length == 2) {
                try {
                    // trim lets "38.7, -9.1", with a space after the comma, parse as well.
                    location = new GeoPoint(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()));
                } catch (NumberFormatException e) {
                    // Reached for input such as "abc,def" or ",5", where the first part is the
                    // empty string and fails Double.parseDouble.
                    location = null;
                }
            }
        }
    }

    public String getFsquarecatid() {
        return fsquarecatid;
    }

    public void setFsquarecatid(String fsquarecatid) {
        this.fsquarecatid = fsquarecatid;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getWebpage() {
        return webpage;
    }

    public void setWebpage(String webpage) {
        this.webpage = webpage;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFsquareid() {
        return fsquareid;
    }

    public void setFsquareid(String fsquareid) {
        this.fsquareid = fsquareid;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getParseid() {
        return parseid;
    }

    public void setParseid(String parseid) {
        this.parseid = parseid;
    }

    public String getCae() {
        return cae;
    }

    public void setCae(String cae) {
        this.cae = cae;
    }

    public int getReported() {
        return reported;
    }

    public void setReported(int reported) {
        this.reported = reported;
    }

    public double getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(double valorTotal) {
        this.valorTotal = valorTotal;
    }

    public int getNumFaturas() {
        return numFaturas;
    }

    public void setNumFaturas(int numFaturas) {
        this.numFaturas = numFaturas;
    }
}
