package cn.m4399.activation;

import java.util.HashMap;
import java.util.Map;

/**
 * The defaults shared by the activation module's requests.
 */
public class RequestSpec {
    public Map<String, String> headers = new HashMap<>();
    public int timeout = 10000;

    public static class Builder {
        public static final RequestSpec spec = new RequestSpec();
    }
}
