package hessian;

/**
 * An album, known here by its id.
 */
public class _A {
    public int _id;
}
