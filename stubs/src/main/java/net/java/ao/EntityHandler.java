/*
 * Stand-in for Active Objects: a small working replacement on JDBC and H2, with only what this
 * project calls, written from its callers. Not the library's code.
 */
package net.java.ao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers the calls on an entity proxy from the row it was loaded with.
 */
class EntityHandler implements InvocationHandler {
    private final EntityManager entityManager;
    final Class<?> type;
    private final Map<String, Object> row;
    private final Map<String, Object> changes = new LinkedHashMap<>();

    EntityHandler(final EntityManager entityManager, final Class<?> type, final Map<String, Object> row) {
        this.entityManager = entityManager;
        this.type = type;
        this.row = row;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) {
        return EntityManager.unchecked(() -> answer(method, args));
    }

    private Object answer(final Method method, final Object[] args) throws SQLException {
        final String name = method.getName();
        switch (name) {
            case "getID":
                return id();
            case "save":
                entityManager.save(type, id(), changes);
                row.putAll(changes);
                changes.clear();
                return null;
            case "equals":
                return args[0] instanceof Entity && type.isInstance(args[0]) && ((Entity) args[0]).getID() == id();
            case "hashCode":
                return id();
            case "toString":
                return type.getSimpleName() + "{ID=" + id() + "}";
            default:
                break;
        }
        if (name.startsWith("set") && args != null && args.length == 1) {
            changes.put(EntityManager.column(method), EntityManager.toSql(args[0]));
            return null;
        }
        final OneToMany oneToMany = method.getAnnotation(OneToMany.class);
        if (oneToMany != null) {
            @SuppressWarnings("unchecked")
            final Class<? extends Entity> other = (Class<? extends Entity>) method.getReturnType().getComponentType();
            final String reference = EntityManager.column(getter(other, oneToMany.reverse()));
            return entityManager.find(other, Query.select().where(EntityManager.quote(reference) + " = ?", id()));
        }
        return fromSql(method.getReturnType(), row.get(EntityManager.column(method)));
    }

    private int id() {
        return ((Number) row.get("ID")).intValue();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object fromSql(final Class<?> valueType, final Object value) throws SQLException {
        if (value == null) {
            return null;
        }
        if (Entity.class.isAssignableFrom(valueType)) {
            return entityManager.get((Class<? extends Entity>) valueType, ((Number) value).intValue());
        }
        if (valueType.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) valueType, value.toString());
        }
        return valueType == String.class ? value.toString() : value;
    }

    private static Method getter(final Class<?> type, final String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(type.getSimpleName() + " has no getter " + name, e);
        }
    }
}
