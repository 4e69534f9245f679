/*
 * Computes a complex FFT of fixed power-of-two length with an iterative radix-2 algorithm. The
 * constructor checks the length and precomputes half-length cosine and sine twiddle tables and a
 * Blackman window. transform copies up to trans samples into realPart, zeroes imagPart and
 * transforms both in place. The spectrum is left in those public arrays, which the next call
 * overwrites.
 */
package obdatro;

public class FFT {
	
	public int size;         // size of the FFT
	double[] cosTable;  // cosine values
	double[] sinTable;  // sine values
	double[] window;    // window function
	public double[] realPart; // real part, filled from the samples in transform()
	public double[] imagPart; // imaginary part, zeroed in transform()
	
	private boolean inverse;
	int log2Size;
	
	public FFT(int n, boolean inverse) {
		this.size = n;
		// A length of 6 gives log2Size 2, and 1<<2 is 4, so the check below throws; a length of 8
		// gives 3 and passes.
		log2Size = (int)(Math.log(size) / Math.log(2));
		this.inverse = inverse;
		
		if (size != (1 << log2Size))
			throw new RuntimeException("FFT length must be power of 2");
		
		// precompute tables
		cosTable = new double[size/2];
		sinTable = new double[size/2];
		
		for (int i = 0; i < size/2; i++) {
			// Entry i is the twiddle e^(-2πi·i/size); butterflies never index past size/2, so half
			// a table suffices.
			cosTable[i] = Math.cos(-2*Math.PI*i/size);
			sinTable[i] = Math.sin(-2*Math.PI*i/size);
		}
		
		initWindow();
	}
	
	protected void initWindow() {
		
		// Blackman window
		window = new double[size];
		for (int i = 0; i < window.length; i++)
			window[i] =  .42-.5*Math.cos(2*Math.PI*i/(size-1))+.08*Math.cos(4*Math.PI*i/(size-1));
		
		// pre-initializing
		realPart = new double[size];
		imagPart = new double[size];
	
	}
	
	public void transform(double[] samples, int trans) {
		// Only the first trans samples are taken; the rest of the fixed-size input is zero.
		for (int i = 0; i < size; i++) {
			imagPart[i] = 0;
			realPart[i] = i < trans ? samples[i] : 0;
		}
		fftInPlace(realPart, imagPart);
	}
	
	public void fftInPlace(double[] x, double[] y) {
		int i, j, k, n1, n2, a;
		double c, s, t1, t2;


		// Bit-reverse
		j = 0;
		// Bit-reversal permutation: j holds the bit-reversed value of i, advanced by a carry that
		// moves from the top bit down, and only i<j swaps, so each pair is exchanged once.
		n2 = size/2;
		for (i=1; i < size - 1; i++) {
			n1 = n2;
			while ( j >= n1 ) {
				j = j - n1;
				n1 = n1/2;
			}
			j = j + n1;


			if (i < j) {
				t1 = x[i];
				x[i] = x[j];
				x[j] = t1;
				if(inverse) {
					t1 = y[i];
					y[i] = y[j];
					y[j] = t1;
				}
			}
		}

		// FFT
		n1 = 0;
		n2 = 1;

		for (i=0; i < log2Size; i++) {
			n1 = n2;
			n2 = n2 + n2;
			a = 0;

			for (j=0; j < n1; j++) {
				c = cosTable[a];
				s = sinTable[a];
				// The twiddle stride halves each stage: for size 8, stage 0 uses index 0 only,
				// stage 1 uses 0 and 2, and stage 2 uses 0 to 3.
				a +=  1 << (log2Size-i-1);

				// Each butterfly combines element k with k+n1 inside blocks of n2 and overwrites
				// both in place.
				for (k=j; k < size; k=k+n2) {
					t1  = c*x[k+n1] - s*y[k+n1];
					t2  = s*x[k+n1] + c*y[k+n1];
					x[k+n1] = x[k] - t1;
					y[k+n1] = y[k] - t2;
					x[k] = x[k] + t1;
					y[k] = y[k] + t2;
				}
			}
		}
	}

}
