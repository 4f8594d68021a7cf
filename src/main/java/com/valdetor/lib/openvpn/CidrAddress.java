/*
 * Holds an IPv4 address with a prefix length derived from a dotted netmask, and converts dotted
 * addresses to unsigned values in a long.
 */
package com.valdetor.lib.openvpn;

public class CidrAddress {
    public String address;
    public int prefixLength;

    public CidrAddress(String address, String netmask) {
        this.address = address;
        long netmaskValue = ipToLong(netmask) + (1L << 32);
        int subnet = 0;

        while ((netmaskValue & 1) == 0) {
            netmaskValue >>= 1;
            subnet++;
        }

        if (netmaskValue != ((1L << (33 - subnet)) - 1)) {
            this.prefixLength = 32;
        } else {
            this.prefixLength = 32 - subnet;
        }
    }

    @Override
    public String toString() {
        return String.format("", address, prefixLength);
    }

    public long addressAsLong() {
        return ipToLong(address);
    }

    static public long ipToLong(String ipAddr) {
        String[] ipAddrParts = ipAddr.split("\\.");
        long result = 0;

        // A long keeps first octets of 128 and up from turning the sum negative.
        result += Long.parseLong(ipAddrParts[0]) << 24;
        result += Integer.parseInt(ipAddrParts[1]) << 16;
        result += Integer.parseInt(ipAddrParts[2]) << 8;
        result += Integer.parseInt(ipAddrParts[3]);

        return result;
    }
}
