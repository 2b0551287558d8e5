package talvator.dars;

public final class EmptyStubKilo {
}
