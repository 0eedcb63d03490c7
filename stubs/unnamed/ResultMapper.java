/* Stand-in for the Wear data layer (Play services): hands a call's result on as it is. */
package unnamed;

public final class ResultMapper implements ResultConverter {
    public ResultMapper(int mode) {
    }

    @Override
    public Object convert(Object result) {
        return result;
    }
}
