/*
 * A vehicle reduced to its type's name; the constructor wraps the given name in a new TypeEntity.
 */
package com.zalverix.app.model;

public class VehicleEntity {

    private TypeEntity type;

    public VehicleEntity(String typeName) {
        this.type = new TypeEntity();
        this.type.name = typeName;
    }

    public TypeEntity getType() {
        return type;
    }

    public static class TypeEntity {
        private String name;

        public String getName() {
            return name;
        }
    }
}
