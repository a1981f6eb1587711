// Stand-in for the AWS SDK for Android (com.amazonaws.regions): the regions the app names.
package com.amazonaws.regions;

public enum Regions {
    AP_NORTHEAST_1
}
