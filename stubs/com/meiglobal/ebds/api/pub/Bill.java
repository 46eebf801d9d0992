/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.pub;

/** A note as the unit recognised it. */
public class Bill {
    private final String country;
    private final double value;
    private final byte type, series, compatibility, version;

    public Bill(String country, double value, byte type, byte series, byte compatibility, byte version) {
        this.country = country;
        this.value = value;
        this.type = type;
        this.series = series;
        this.compatibility = compatibility;
        this.version = version;
    }

    public String getCountry() { return country; }
    public double getValue() { return value; }
    public byte getType() { return type; }
    public byte getSeries() { return series; }
    public byte getCompatibility() { return compatibility; }
    public byte getVersion() { return version; }
}
