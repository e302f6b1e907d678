package hessian;

/**
 * A video (tv) of an album, known here by its id.
 */
public class _T {
    public int _id;
}
