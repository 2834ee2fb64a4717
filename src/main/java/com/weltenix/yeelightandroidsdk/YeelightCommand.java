/*
 * A single request made of id, method and params, serialized by the shared Gson so that only these
 * annotated fields appear.
 */
package com.weltenix.yeelightandroidsdk;

import com.google.gson.annotations.Expose;

public class YeelightCommand {
    private static int ID_GENERATOR = 1;

    @Expose
    private int id;
    @Expose
    private String method;
    @Expose
    private Object[] params;

    private static int generateId(){
        // The counter starts at 1 and rises by 2 before each use, so ids run 3, 5, 7 and so on.
        ID_GENERATOR+=2;
        return ID_GENERATOR;
    }
    public YeelightCommand(String method,Object...params) {
        this.id = generateId();
        this.method = method;
        this.params = params;

    }
    public int getId() {
        return id;
    }
    public String toJson() {
        return Utils.GSON.toJson(this);
    }
}
