package talvator.dars;

public final class EmptyStubHotel {
}
