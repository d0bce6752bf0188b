package com.ixlatra.o2o.student.findteacher;

/**
 * An IM message of the arrangement search, parsed with fastjson: {"type": ..., "data": ..., "id": ...}.
 */
public class LongConnResponse {
    private String type;
    private String data;
    private String id;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
