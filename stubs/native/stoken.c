/* Stand-in for the soft-token (stoken) native library: MyVPNApplication only loads it; nothing in the app calls into it. */
