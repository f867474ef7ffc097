/* Stand-in for the OpenConnect engine's native library: MyVPNApplication only loads it; the Java stand-ins in stubs/java do the work. */
