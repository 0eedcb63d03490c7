/* Stand-in for the Wear data layer (Play services): hands a delete count on. */
package unnamed;

public final class DeleteResultMapper implements ResultConverter {
    public DeleteResultMapper(int mode) {
    }

    @Override
    public Object convert(Object result) {
        return (Integer) result;
    }
}
