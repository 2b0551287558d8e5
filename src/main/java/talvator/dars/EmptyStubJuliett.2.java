package talvator.dars;

public final class EmptyStubJuliett {
}
