// Stand-in for the Fast Android Networking library's request priority; OkHttp has no priorities,
// so the value is only kept.
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
