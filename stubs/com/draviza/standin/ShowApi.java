package com.draviza.standin;

import java.util.Map;

class ShowApi {
    Object handle(String name, Map<String, String> p, String base) {
        return null;
    }
}
